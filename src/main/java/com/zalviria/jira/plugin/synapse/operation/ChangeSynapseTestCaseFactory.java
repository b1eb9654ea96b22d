/*
 * Holds the test case state values with their display colors and severity weights as static
 * helpers, and also serves as the workflow factory for the change-state post function. In the
 * editor, the input view gets the states as key/value maps with translated labels. The chosen
 * state is saved in the descriptor under testcasestateid and read back for the view. The static
 * helpers map states to colors, normalize states coming from URLs, and merge two states or two
 * colors into the more severe one.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeSynapseTestCaseFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginFunctionFactory {

    private static Logger.Log log = JiraComponentCache.getLogger(ChangeSynapseTestCaseFactory.class);

    /**
     * The saved value representing the ID of the test case state.
     */
    public static final String SAVED_VALUE_ID = "testcasestateid";
    
    /**
     * These are the stored state values; cantTestValueEncoded is the same state with its
     * apostrophe as an HTML entity, and the helpers below either accept it or map it back to
     * cantTestValue.
     */
    public static final String failedValue = "Failed"; 
    public static final String cantTestValue = "Can't Test";
    public static final String cantTestValueEncoded = "Can&#39;t Test";
    public static final String inProgressValue = "In Progress"; 
    public static final String passedValue = "Passed";
	
	/**
	 * Background colors per state; closed has a color and a weight but no state value in this
	 * class.
	 */
	private static final String failedColor = "#FFDDDD";
	private static final String cantTestColor = "#FFFFDD";
	private static final String closedColor = "#e7c6ff";
	private static final String inProgressColor = "#e1ecf2";
	private static final String passedColor = "#DDFFDD";
	
	/**
	 * Second shade for each state, ranked the same as the main color by getWeightColor.
	 */
	private static final String failedAlternateColor = "#FFCCCC";
	private static final String closedAlternateColor = "#ca82ff";
	private static final String cantTestAlternateColor = "#FFFFCC";
	private static final String inProgressAlternateColor = "#EEEEEE";
	private static final String passedAlternateColor = "#CCFFCC";
	
	/**
	 * Severity ranking used to compare colors: passed 0, in progress 1, can't test 2, failed 3,
	 * closed 4.
	 */
	private static final int failedWeightColor = 3;
	private static final int closedWeightColor = 4;
	private static final int cantTestWeightColor = 2;
	private static final int inProgressWeightColor = 1;
	private static final int passedWeightColor = 0;	

    /**
     * Matches either shade of a state exactly and case-sensitively, so #ffdddd in lower case gives
     * -1, which ranks below every known color.
     */
    private static int getWeightColor(String color) {
    	if(color.equals(passedColor) || color.equals(passedAlternateColor))
    		return passedWeightColor;
    	if(color.equals(inProgressColor) || color.equals(inProgressAlternateColor))
    		return inProgressWeightColor;
    	if(color.equals(cantTestColor) || color.equals(cantTestAlternateColor))
    		return cantTestWeightColor;
    	if(color.equals(failedColor) || color.equals(failedAlternateColor))
    		return failedWeightColor;
    	if(color.equals(closedColor) || color.equals(closedAlternateColor))
    		return closedWeightColor;
    	return -1;
    }
    
    /**
     * Keeps the color with the higher weight, or color1 on a tie; e.g. passed #DDFFDD against
     * failed #FFCCCC gives #FFCCCC. If the winner is the main in-progress color, gray #999999 is
     * returned instead, while the alternate in-progress shade #EEEEEE is returned as is.
     */
    public static String getRelevantColor(String color1, String color2) {
    	String relevantColor = null;
    	if(getWeightColor(color1) == getWeightColor(color2))
    		relevantColor = color1;
    	else if ( getWeightColor(color1) > getWeightColor(color2))
    		relevantColor = color1;
    	else if ( getWeightColor(color1) < getWeightColor(color2))
    		relevantColor = color2;
    	
    	if(relevantColor.equals(inProgressColor))
    		return "#999999";
    	
    	return relevantColor;
    }
    
    /**
     * Builds one option for the editor template, with the entries key and value.
     */
    private static Map getKeyValueMap(String key, String value){
		Map map = new HashMap();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
    /**
     * The options come in the order In Progress, Failed, Passed, Can't Test. Keys are the stored
     * state values and values are labels translated for the current user; the encoded Can't Test
     * is not offered.
     */
    public static List getTestCaseStateFieldMap() {
    	I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    	List listFieldValue = new ArrayList();
    	listFieldValue.add(getKeyValueMap(inProgressValue, i18n.getUnescapedText("com.zalviria.synapse.customfield.testcasestate.state.inprogress")));
    	listFieldValue.add(getKeyValueMap(failedValue, i18n.getUnescapedText("com.zalviria.synapse.customfield.testcasestate.state.failed")));
    	listFieldValue.add(getKeyValueMap(passedValue, i18n.getUnescapedText("com.zalviria.synapse.customfield.testcasestate.state.passed")));
    	listFieldValue.add(getKeyValueMap(cantTestValue, i18n.getUnescapedText("com.zalviria.synapse.customfield.testcasestate.state.canttest")));
    	return listFieldValue;
    }
    
    public static String getDefaultFieldValue() {
    	return inProgressValue;
    }
    
    /**
     * Exact, case-sensitive match against the four states plus the encoded Can't Test; null gives
     * false.
     */
    public static boolean checkTestCaseState(String state){
		if(state == null)
			return false;
		if(inProgressValue.equals(state) ||
					failedValue.equals(state) ||
					passedValue.equals(state) ||
					cantTestValue.equals(state) ||
					cantTestValueEncoded.equals(state))
			return true;
		return false;
	}
    
    /**
     * Case-insensitive check for URL input that returns the stored form, e.g. passed gives Passed
     * and can&#39;t test gives Can't Test; null or unknown text gives null.
     */
    public static String getTestCaseStateFromURL(String state){
		log.debug("Getting Test Case state from URL: "+state);
		if(state == null)
			return null;
		
		if(inProgressValue.equalsIgnoreCase(state))
			return inProgressValue;
		if(passedValue.equalsIgnoreCase(state))
			return passedValue;
		if(failedValue.equalsIgnoreCase(state))
			return failedValue;
		if(cantTestValue.equalsIgnoreCase(state))
			return cantTestValue;
		if(cantTestValueEncoded.equalsIgnoreCase(state))
			return cantTestValue;
		
		return null;
	}
    
    /**
     * Unknown or null states fall back to the in-progress color, so a color is always returned.
     */
    public static String getColor(String state){
    	if(state != null){
    		Map map = getStateColorMap();
    		if(map.containsKey(state))
    			return (String)map.get(state);
    	}
    	return inProgressColor;
    }

	/**
	 * A new map is built on each call; both forms of Can't Test map to the same color.
	 */
	public static Map getStateColorMap() {
		Map map = new HashMap();
    	map.put(cantTestValue, cantTestColor);
    	map.put(cantTestValueEncoded, cantTestColor);
    	map.put(failedValue, failedColor);
    	map.put(passedValue, passedColor);
    	map.put(inProgressValue, inProgressColor);
		return map;
	}
	
	/**
	 * Only exact Can't Test, Failed and Passed get their own shade; anything else, including the
	 * encoded Can't Test and null, gets the in-progress alternate.
	 */
	public static String getAlternateColor(String state) {
		if(state != null){
	    	if(state.equals(cantTestValue))
	    		return cantTestAlternateColor;
	    	if(state.equals(failedValue))
	    		return failedAlternateColor;
	    	if(state.equals(passedValue))
	    		return passedAlternateColor;
		}
    	return inProgressAlternateColor;
    }
	
	/**
	 * Merges two states by severity Failed over Can't Test over In Progress over Passed, e.g.
	 * Passed and Can't Test give Can't Test. An unknown value on one side is outweighed by a known
	 * one on the other; a null on either side, or two unknown values, gives an empty string.
	 */
	public static String compareValues(String value1, String value2){
		if(value1 == null || value2 == null)
			return "";
		if(value1.equals(failedValue) || value2.equals(failedValue))
			return failedValue;
		else if(value1.equals(cantTestValue) || value2.equals(cantTestValue))
			return cantTestValue;
		else if(value1.equals(inProgressValue) || value2.equals(inProgressValue))
			return inProgressValue;
		else if(value1.equals(passedValue) || value2.equals(passedValue))
			return passedValue;
		return "";
	}
	
    /**
     * Any other descriptor type raises IllegalArgumentException, which the view and edit hooks
     * pass on.
     */
    private FunctionDescriptor getFunctionDescriptor(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        return functionDescriptor;
    }

    /**
     * Copies only the testcasestateid entry of the submitted form into the descriptor arguments.
     */
    @SuppressWarnings("rawtypes")
    public Map getDescriptorParams(Map condParams) {
        Map params = new HashMap();

        String testcaseStateId = extractSingleParam(condParams, SAVED_VALUE_ID);
        params.put(SAVED_VALUE_ID, testcaseStateId);
        return params;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	protected void getVelocityParamsForInput(Map velocityParams) {
        // set the field values map
        velocityParams.put("fields", getTestCaseStateFieldMap() );
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // Reads the saved state back from the descriptor arguments so the template can show or
        // preselect it.
        FunctionDescriptor functionDescriptor = getFunctionDescriptor(descriptor);
        velocityParams.put(SAVED_VALUE_ID, (String)(functionDescriptor.getArgs().get(SAVED_VALUE_ID)));
    }

}
