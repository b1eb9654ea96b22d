/*
 * Builds JFreeChart charts for a dashboard from a version id: remaining-hours burndown lines,
 * planned and passed coverage lines, and a 3D pie and a 3D bar of test case counts per status.
 * Each public create method first calls a private dataset builder. The builder looks up the
 * version, pulls figures from DashboardDataService and fills a JFreeChart dataset. The create
 * method then styles the chart with white backgrounds, light grid lines and fixed fonts. The pie
 * and bar builders also keep their fetched status counts in chartData, so getChartData reflects
 * the latest of those two calls on this instance.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.plugin.synapse.dashboard.DashboardDataService;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.Rotation;

public class DashboardChartFactory {
    private static final Log LOG = JiraComponentCache.getLogger(DashboardChartFactory.class);

    /**
     * The helper is taken once when the factory is built, so every title uses the language of the
     * user in context at that moment.
     */
    private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

    private DashboardDataService dataService = new DashboardDataService();

    /**
     * Status counts from the latest pie or bar dataset build; null until one of them has run.
     */
    private Map chartData = null;

    private static JFreeChart createEmptyChart() {
        return null;
    }

    /**
     * Line chart of remaining hours per day for the version with the given numeric id. The x-axis
     * title is empty, and the three flags turn on the legend and tooltips but not URLs.
     */
    public final JFreeChart createBurndownChart(String versionIdValue) {
        String title = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.req.burndown.chart.title");
        String titleY = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.req.burndown.chart.titleY");

        // An unknown version yields an empty dataset, but a non-numeric id throws
        // NumberFormatException from Long.parseLong.
        CategoryDataset dataset = createBurndownDataset(versionIdValue);

        JFreeChart chart = ChartFactory.createLineChart(
            title,
            "",
            titleY,
            dataset,
            PlotOrientation.VERTICAL,
            true,
            true,
            false);

        chart.setBackgroundPaint(Color.white);

        chart.getTitle().setFont(new Font("Tahoma", Font.BOLD, 14));

        CategoryPlot plot = chart.getCategoryPlot();

        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setOutlineVisible(false);

        CategoryAxis xAxis = plot.getDomainAxis();

        // Date labels are turned 45 degrees upward so that many dd.MM.yyyy categories fit side by
        // side.
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        xAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));

        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();

        // The range fits the data instead of being forced to start at zero, and ticks fall on
        // whole numbers only.
        yAxis.setAutoRangeIncludesZero(false);
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        yAxis.setLabelFont(new Font("Tahoma", Font.PLAIN, 12));
        yAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));

        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();

        // Series 0 is the remaining-hours line and series 1 the release-date point, in the order
        // the dataset adds them. With no hour figures, the release-date series becomes index 0
        // instead.
        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShapesVisible(1, true);

        return chart;
    }

    /**
     * Same layout as the burndown chart, but over coverage percentages with three series: planned,
     * passed and the release date.
     */
    public final JFreeChart createTestCaseBurndownChart(
            String versionIdValue) {
        String title = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.tc.burndown.chart.title");
        String titleY = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.tc.burndown.chart.titleY");

        CategoryDataset dataset = createTestCoverageDataset(versionIdValue);

        JFreeChart chart = ChartFactory.createLineChart(
            title,
            "",
            titleY,
            dataset,
            PlotOrientation.VERTICAL,
            true,
            true,
            false);

        chart.setBackgroundPaint(Color.white);

        chart.setBorderVisible(false);

        chart.getTitle().setFont(new Font("Tahoma", Font.BOLD, 14));

        CategoryPlot plot = (CategoryPlot) chart.getPlot();

        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setOutlineVisible(false);

        CategoryAxis xAxis = plot.getDomainAxis();

        xAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));

        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();

        yAxis.setAutoRangeIncludesZero(false);
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        yAxis.setLabelFont(new Font("Tahoma", Font.PLAIN, 12));
        yAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));

        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();

        // Indexes follow the dataset's row order: planned coverage, passed coverage, then release
        // date.
        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShapesVisible(1, true);
        renderer.setSeriesShapesVisible(2, true);

        return chart;
    }

    public final Map getChartData() {
        return chartData;
    }

    /**
     * 3D pie of test case counts per status, one slice per status key.
     */
    public final JFreeChart createTestCasePieChart(String idValue) {
        String title = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.tc.pie.chart.title");

        PieDataset pieDataset = createPieDataset(idValue);

        JFreeChart chart = ChartFactory.createPieChart3D(
            title,
            pieDataset,
            true,
            true,
            false);

        chart.setBackgroundPaint(Color.white);

        chart.setBorderVisible(false);

        chart.getTitle().setFont(new Font("Tahoma", Font.BOLD, 14));

        PiePlot3D plot = (PiePlot3D) chart.getPlot();

        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
        // Slices start at 290 degrees and run clockwise, and a foreground alpha of 0.5 makes them
        // half transparent.
        plot.setStartAngle(290);
        plot.setDirection(Rotation.CLOCKWISE);
        plot.setForegroundAlpha(0.5f);

        return chart;
    }

    /**
     * Returns an empty dataset when the version is unknown or no counts come back.
     */
    private PieDataset createPieDataset(String idValue) {
        DefaultPieDataset dataset = new DefaultPieDataset();

        Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(idValue));

        if (version != null) {
            try {
                // The result is kept in chartData as well as plotted, which is how getChartData
                // exposes it.
                chartData = dataService.getTestCaseStatusCounts(version);
            } catch (SearchException e) {
                // A SearchException is only logged, so a chart is still built from whatever
                // chartData holds.
                LOG.error(e);
            }

            if ((chartData != null) && !chartData.isEmpty()) {
                for (Object entryObj : chartData.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;

                    // Keys must be Comparable and values Numbers, or the casts throw
                    // ClassCastException.
                    dataset.setValue((Comparable) entry.getKey(),
                        (Number) entry.getValue());
                }
            }
        }

        return dataset;
    }

    /**
     * 3D bar chart of the same status counts, with no bar outlines and category labels tilted
     * upward by pi/8, which is 22.5 degrees.
     */
    public final JFreeChart createTestCaseBarChart(String idValue) {
        String title = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.tc.bar.chart.title");
        String titleY = i18nHelper.getText(
                "com.zalviria.plugin.synapse.dashboard.tc.bar.chart.titleY");

        CategoryDataset barDataset = createBarDataset(idValue);

        JFreeChart chart = ChartFactory.createBarChart3D(title, "", titleY,
                barDataset, PlotOrientation.VERTICAL, true, true, false);

        chart.setBackgroundPaint(Color.white);
        chart.setBorderVisible(false);

        chart.getTitle().setFont(new Font("Tahoma", Font.BOLD, 14));

        CategoryPlot plot = chart.getCategoryPlot();

        plot.setBackgroundPaint(Color.white);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setOutlineVisible(false);

        CategoryAxis xAxis = plot.getDomainAxis();

        xAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI /
                8));

        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();

        yAxis.setAutoRangeIncludesZero(false);
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        yAxis.setLabelFont(new Font("Tahoma", Font.PLAIN, 12));
        yAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));

        BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();

        renderer.setDrawBarOutline(false);

        return chart;
    }

    /**
     * Each status becomes its own series under one blank column, so every status gets a separately
     * coloured bar and its own legend entry. Fetching and error handling match createPieDataset.
     */
    private CategoryDataset createBarDataset(String idValue) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(idValue));

        if (version != null) {
            try {
                chartData = dataService.getTestCaseStatusCounts(version);
            } catch (SearchException e) {
                LOG.error(e);
            }

            if ((chartData != null) && !chartData.isEmpty()) {
                for (Object entryObj : chartData.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;

                    dataset.addValue((Number) entry.getValue(),
                        (Comparable) entry.getKey(), "");
                }
            }
        }

        return dataset;
    }

    /**
     * Builds a single "Remaining hours" series with one column per day, keyed by its dd.MM.yyyy
     * text.
     */
    private CategoryDataset createBurndownDataset(String versionIdValue) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(versionIdValue));

        if (version != null) {
            Map remainingsByDate = dataService.getRemainingHoursByDate(versionIdValue);

            if ((remainingsByDate != null) && !remainingsByDate.isEmpty()) {
                String title = "Remaining hours";

                for (Object entryO : remainingsByDate.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryO;

                    // Columns appear in the map's iteration order. Two dates on the same calendar
                    // day share a column, and the later entry replaces the earlier value.
                    dataset.addValue((Number) entry.getValue(), title,
                        new SimpleDateFormat("dd.MM.yyyy").format((Date) entry.getKey()));
                }
            }

            // A zero point at the release date is added last, only when the version has a release
            // date; a release date equal to a data date shares that category.
            if (version.getReleaseDate() != null) {
                dataset.addValue(0, "Release Date",
                    new SimpleDateFormat("dd.MM.yyyy").format(version.getReleaseDate()));
            }
        }

        return dataset;
    }

    /**
     * Each map value is read as a Double array, where element 0 is planned and element 1 is passed
     * coverage, both as fractions.
     */
    private CategoryDataset createTestCoverageDataset(
            String versionIdValue) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(versionIdValue));

        if (version != null) {
            Map coverageByDate = dataService.getCoverageByDate(versionIdValue);

            if (!coverageByDate.isEmpty()) {
                String plannedTitle = "Planned Coverage";
                String passedTitle = "Passed Coverage";

                for (Object entryObj : coverageByDate.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;

                    // Math.round of the fraction times 100 gives a whole percentage; for example,
                    // 0.756 becomes 76 and 0.5 becomes 50.
                    dataset.addValue(Math.round(((Double[]) entry.getValue())[0] * 100),
                        plannedTitle,
                        new SimpleDateFormat("dd.MM.yyyy").format((Date) entry.getKey()));
                    dataset.addValue(Math.round(((Double[]) entry.getValue())[1] * 100),
                        passedTitle,
                        new SimpleDateFormat("dd.MM.yyyy").format((Date) entry.getKey()));
                }
            }

            // When coverage data exists this is series index 2, and its zero value pulls the axis
            // down to zero even though auto range does not force zero.
            if (version.getReleaseDate() != null) {
                dataset.addValue(0, "Release Date",
                    new SimpleDateFormat("dd.MM.yyyy").format(version.getReleaseDate()));
            }
        }

        return dataset;
    }
}
