/*
 * Wizard step for choosing a command file. The step accepts the file only if a throwaway mapper
 * set up for validation can parse its main script and variables. On success the file name becomes
 * the name in the mapper configuration; on any failure the error is shown and the user stays on
 * the step to pick another file.
 */
package emds.epi.impl.adapter.dbmapper;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.graph.dialogs.SelectFileDescriptor;

import java.io.File;

import javax.swing.JFileChooser;

public class SelectCommandDescriptor extends SelectFileDescriptor {

  private ProcessScenarioReader scenario;
  private DBMapperConfig mapperConfig;

  public SelectCommandDescriptor(LinkedPanelDescriptor prev, File directory,
                                 ProcessScenarioReader scenario, DBMapperConfig mapperConfig) {
    super("selectCommandFile", prev, "select command file", "commands", directory, JFileChooser.FILES_ONLY);
    this.scenario = scenario;
    this.mapperConfig = mapperConfig;
  }

  @Override
  public boolean checkInputFields() {

    // Check input box for text

    if (!super.checkInputFields()) {
      return false;
    }

    // Check if File can be read and its content may be parsed. User may retry
    // with other File.

    File commandFile = chooser.getSelectedFile();

    if (commandFile == null) {
      return false;
    }

    try {
      // A new mapper is built for each check, so earlier attempts leave no state behind.
      DBMapper mapper = new DBMapper();
      mapper.initForValidation(scenario, mapperConfig);
      Parser parser = new Parser(mapper, new FileSource(commandFile));
      parser.parseMainScript();
      mapper.parseVariables();
      
    } catch (EpiBaseException e) {
      // Known errors are shown by their message text, and any other exception is shown as the
      // exception itself.
      showError(e.getMessage());
      return false;
      
    } catch (Exception e) {
      showError(e);
      return false;
    }

    String fileName = commandFile.getName();
    // The configuration name changes only after a successful parse.
    mapperConfig.setName(fileName);

    return true;
  }

  @Override
  public void onDeactivate() {
    super.onDeactivate();
  }

  @Override
  public boolean check() {
    if (!super.check()) {
      return false;
    }
    return true;
  }
}
