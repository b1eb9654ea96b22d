/*
 * Runs XML requirements report generation as an Operation. The constructor keeps the generator, a
 * flag string and a target. run passes the operation itself, the parsed flag and the target to
 * XmlReportGenerator.generate. Parser, transformer, missing-file and other I/O failures are logged
 * through BreafRequirementsServlet's logger rather than rethrown, so run returns normally either
 * way.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.plugin.synapse.dashboard.XmlReportGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

final class RequirementsExportOperation extends Operation {

  private XmlReportGenerator handler;

  private BreafRequirementsServlet servlet;

  private String flagValue;
  private String target;

  RequirementsExportOperation(final BreafRequirementsServlet servlet, final String id,
      final XmlReportGenerator handler, final String flagValue, final String target) {
    super(id);
    this.handler = handler;
    this.flagValue = flagValue;
    this.target = target;

  }

  @Override
  public final void run() {

    try {
      // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
      // gives false.
      handler.generate(this, Boolean.parseBoolean(flagValue), target);
    } catch (final ParserConfigurationException e) {
      BreafRequirementsServlet.log.error(e);
    } catch (final TransformerException e) {
      BreafRequirementsServlet.log.error(e);
    } catch (final FileNotFoundException e) {
      BreafRequirementsServlet.log.error(e);
    } catch (final IOException e) {
      BreafRequirementsServlet.log.error(e);
    }
  }

}
