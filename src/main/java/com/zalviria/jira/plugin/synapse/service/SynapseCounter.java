/*
 * Defines a counter keyed by project key plus user, so the same user holds a separate count in
 * each project.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;

/**
 * Per-user count kept for a project. <br>
 * <code>
 * setCount - to set the value for User for specified Project <br>
 * resetCount - to reset the value for User for specified Project <br>
 * getCount - to get user based count for specified Project <br>
 * getTotalCount - to get sum of all the count from user.
 * </code>
 */
public interface SynapseCounter {

    void setCount(String projKey, User user, int count);
    
    void resetCount(String projKey, User user);
    
    int getCount(String projKey, User user);
    
    /**
     * Takes no project key or user, unlike the other three methods.
     */
    int getTotalCount();
}
