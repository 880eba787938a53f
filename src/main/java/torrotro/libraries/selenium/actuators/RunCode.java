/*
 * Injects JavaScript into a browser session and turns the result into runtime values, log lines
 * and a step verdict. When the step's "code" is a script function rather than a string, the
 * constructor recovers that function's source. It gathers the line numbers of the function and its
 * nested functions from the Rhino debug view, reads that line range from the script file, strips
 * the function header, cuts at the closing brace and closes any still-open brackets. The body and
 * the "data" object are then substituted into a packaged template; a plain string is sent
 * unchanged.
 */
package torrotro.libraries.selenium.actuators;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.debug.DebuggableScript;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunOptions;
import torrotro.libraries.runtimevalues.RuntimeValuesManager;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.JsUtils;
import torrotro.util.ResourceUtils;

public class RunCode extends SeleniumEventActuator {
  /**
   * Not final because the constructor's lambda assigns it through this, and a final field cannot
   * be assigned inside a lambda body.
   */
  private String code;
  private final String userCode;
  private final String data;

  public RunCode(NativeObject data) {
    session = getSession(data);
    // Defaults to "{}", which is the text composeCode splices into the template.
    this.data = Optional.ofNullable(data.get("data")).map(String::valueOf).orElse("{}");
    userCode =
        Optional.ofNullable(data.get("code"))
            .map(
                c -> {
                  if (c instanceof NativeFunction) {
                    var userC = getUserCode((NativeFunction) c);
                    code = composeCode(userC);
                    return userC;
                  } else {
                    var userC = String.valueOf(c);
                    code = userC;
                    return userC;
                  }
                })
            .orElse("");
  }

  @Override
  public ActuationSummary actuate(RunOptions runOptions) {
    RemoteWebDriver driver = SessionManager.getDriver(session);
    Main.log.fine("Injecting the following code:");
    Main.log.fine(userCode);
    // The result is cast to a map and read for "rtv_values", "log", "status" and "message". Each
    // runtime value is stored in the current RuntimeValuesManager, and each log entry is written
    // with the session name prepended.
    Map<?, ?> returnValue = (Map<?, ?>) driver.executeScript(code);
    var rtvValues = (Map<String, Object>) returnValue.get("rtv_values");
    rtvValues.forEach(
        (key, value) -> RuntimeValuesManager.getCurrent().setRuntimeValue(key, value));
    var logMessages = (List<Object>) returnValue.get("log");
    if (!logMessages.isEmpty()) {
      logMessages.forEach(m -> Main.log.info(" (session: " + session + ") " + m.toString()));
    }
    var status = returnValue.get("status");
    String message =
        returnValue.get("message") != null ? returnValue.get("message").toString() : "";
    // "success" attaches the message as remarks, "fail" reports it as the failure, and "error"
    // pairs it with a generic TorrotroException.
    if ("success".equals(status)) {
      var success = ActuationSummary.success();
      if (message != null) {
        success.setRemarks(message);
      }
      return success;
    } else if ("fail".equals(status)) {
      return ActuationSummary.fail(message);
    } else if ("error".equals(status)) {
      return ActuationSummary.error(
          new TorrotroException("Error during code execution in the browser"), message);
    }
    // Any other status, including a missing one, yields a plain ok.
    return ActuationSummary.ok();
  }

  private String getUserCode(NativeFunction function) {
    DebuggableScript debuggableView = function.getDebuggableView();
    // Nested functions are included so the read range also covers lines that only inner functions
    // map to.
    List<Integer> lineNums = getLineNumbers(debuggableView);
    return getCleanFunctionBody(debuggableView.getSourceName(), lineNums);
  }

  private String composeCode(String userCode) {
    // Both placeholders are replaced as plain text, so the body and the data string land in the
    // template exactly as written.
    String sourceCode = ResourceUtils.readString("libs/seleniumRunCode.js");
    return sourceCode
        .replace("__PVG__FUNCTION_BODY_FROM_USER__", userCode)
        .replace("__PVG__DATA_OBJECT__", this.data);
  }

  private List<Integer> getLineNumbers(DebuggableScript view) {
    var retVal = new ArrayList<Integer>();
    accumulateLineNumbers(retVal, view);
    return retVal;
  }

  /**
   * Recurses depth-first through every nested function, appending each one's numbers after its
   * parent's, so the list comes out unordered.
   */
  private void accumulateLineNumbers(List<Integer> numbers, DebuggableScript view) {
    numbers.addAll(
        Arrays.stream(view.getLineNumbers()).boxed().collect(Collectors.toList()));
    int subFuncCount = view.getFunctionCount();
    for (int funcIdx = 0; funcIdx < subFuncCount; funcIdx++) {
      accumulateLineNumbers(numbers, view.getFunction(funcIdx));
    }
  }

  private String getCleanFunctionBody(String file, List<Integer> lineNumbers) {
    String source = readFunctionSourceLines(file, lineNumbers);
    // Strips a "function() {" header still at the front, the form the header pattern in
    // readFunctionSourceLines does not match because it needs whitespace after the keyword.
    final var functionStartPt = Pattern.compile("function\\s*\\(\\s*\\)\\s*\\{");
    final var matcher = functionStartPt.matcher(source);
    if (matcher.find()) {
      source = source.substring(matcher.end()).trim();
    }
    // get source code from initial curly to the match end curly
    char[] preprocSource = JsUtils.blankNonCode(source.toCharArray());
    int idx = 0;
    int blockDepth = 1; // block depth is one since we removed the function header
    for (idx = 0; idx < preprocSource.length; idx++) {
      final var cur = preprocSource[idx];
      if (cur == '{') {
        blockDepth++;
      } else if (cur == '}' && --blockDepth == 0) {
        source = source.substring(0, idx);
        break;
      }
    }
    // if any of ( [ { is still open, append the matching closers
    preprocSource = JsUtils.blankNonCode(source.toCharArray());
    final Deque<Character> stack = new LinkedList<>();
    for (idx = 0; idx < preprocSource.length; idx++) {
      final var cur = preprocSource[idx];
      switch (cur) {
        case '(':
          stack.push(')');
          break;
        case '[':
          stack.push(']');
          break;
        case '{':
          stack.push('}');
          break;
        case ')':
        case ']':
        case '}':
          stack.pop();
          break;
      }
    }

    if (!stack.isEmpty()) {
      final StringBuilder sb = new StringBuilder(source.length() + stack.size());
      sb.append(source);
      // Closers come off innermost first: for "f(a, [1" the stack holds "]" over ")", and the
      // result is "f(a, [1])".
      while (!stack.isEmpty()) {
        sb.append(stack.pop());
      }
      return sb.toString();
    }
    return source;
  }

  private String readFunctionSourceLines(String file, List<Integer> lineNumbers) {
    Collections.sort(lineNumbers);
    int min = lineNumbers.get(0) - 1;
    int max = lineNumbers.get(lineNumbers.size() - 1);
    String functionString = "";
    try (Stream<String> lines = Files.lines(Paths.get(file)).skip(min).limit(max - min)) {
      functionString = lines.collect(Collectors.joining("\n"));
      // Only headers with whitespace after the keyword match here, such as "function run(a) {";
      // everything up to and including the brace is dropped.
      final var functionStartPt = Pattern.compile("function \\s*\\w*\\([\\w\\s]*\\)\\s*\\{");
      final var matcher = functionStartPt.matcher(functionString);
      if (matcher.find()) {
        functionString = functionString.substring(matcher.end()).trim();
      }
    } catch (IOException e) {
      Main.log.error("fail to read \"" + file + "\" because " + e.getMessage());
      // An unreadable script file is logged and passed to Main.halt with ExitCode.IOError.
      Main.halt(ExitCode.IOError);
    }
    return functionString;
  }
}
