/*
 * Runs the brief requirements export as an Operation. The constructor keeps the exporter and a
 * flag string. run hands the operation itself and the parsed flag to
 * RequirementBriefExporter.export. Parser, transformer, missing-file and other I/O failures are
 * logged through BreafRequirementsServlet's logger instead of propagating out of run.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.plugin.synapse.dashboard.RequirementBriefExporter;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

final class RequirementsSimpleOperation extends Operation {

  private RequirementBriefExporter handler;

  private BreafRequirementsServlet servlet;

  private String flagValue;

  RequirementsSimpleOperation(final BreafRequirementsServlet servlet, final String id,
      final RequirementBriefExporter handler, final String flagValue) {
    super(id);
    this.handler = handler;
    this.flagValue = flagValue;

  }

  @Override
  public final void run() {

    try {
      // The flag is true only when flagValue reads "true" ignoring case; a null value yields false
      // rather than an exception.
      handler.export(this, Boolean.parseBoolean(flagValue));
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
