/*
 * Captures character output in memory: getWriter hands out writers over one shared
 * CharArrayWriter, and toString returns all text written so far.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Response wrapper that collects everything written to its writer in memory.
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {
    private CharArrayWriter buffer;

    public CharResponseWrapper(HttpServletResponse response) {
        super(response);
        buffer = new CharArrayWriter();
    }

    @Override
    public final String toString() {
        return buffer.toString();
    }
    
    @Override
    public PrintWriter getWriter() {
    	// Each call returns a new PrintWriter over the same buffer, so text written through
    	// several calls accumulates.
    	return new PrintWriter(buffer);
    }
}
