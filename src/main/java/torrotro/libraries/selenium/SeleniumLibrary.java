/*
 * Registers the Selenium library with its name, its associate phrase, its JavaScript resources and
 * a new SeleniumActuator for each set of run options. Its static isSeleniumEvent is what
 * SeleniumActuator uses to choose which events it handles.
 */
package torrotro.libraries.selenium;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.BpHelper;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.CollectionHelper;

public class SeleniumLibrary implements TorrotroLibrary {


    public static final String LIB_NAME = "Selenium";


    @Override
    public String getName() {
        return LIB_NAME;
    }

    @Override
    public String getAssociatePhrase() {
        return "new SeleniumSession(";
    }


    @Override
    public List<String> getCodeResources() {
        // The textAssertion library's resources come first in the list, followed by
        // libs/selenium.js.
        TorrotroLibrary textAssertions = LibraryManager.instance().get("textAssertion");
        return CollectionHelper.concat(textAssertions.getCodeResources(), "libs/selenium.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new SeleniumActuator(runOptions));
    }

    public static boolean isSeleniumEvent(BEvent event) {
        // True only when the event reports a library name equal to "Selenium"; an event with no
        // library name gives false.
        return BpHelper.getLibraryName(event).filter(name -> LIB_NAME.equals(name)).isPresent();
    }


}
