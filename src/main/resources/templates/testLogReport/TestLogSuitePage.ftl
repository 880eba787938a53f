<#ftl output_format="HTML">
<#-- suites/suite-<id>/index.html of a test-log report: the runs of a suite. -->
<#macro script s>
  <dl>
    <dt>Command</dt><dd><code>${s.script!""}</code></dd>
    <dt>Result</dt><dd><span class="result ${s.result?lower_case}">${s.result}</span> (exit code ${(s.exitCode!0)?c})</dd>
    <dt>Output</dt><dd><#if s.path??><a href="artifact/${s.path.fileName}">${s.path.fileName}</a><#else><span class="muted">none</span></#if></dd>
  </dl>
</#macro>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="${charset}">
<title>Suite ${suite.id?c}: ${modelName}</title>
<style>
<#include "testLog.css" parse=false>
</style>
</head>
<body>
<header>
  <h1>Suite ${suite.id?c}: ${modelName}</h1>
  <div class="meta">Started ${start}</div>
</header>
<nav><a href="../../index.html">All suites</a> | <a href="${download}" download>Download the suite's run source (${download})</a></nav>
<main>
<section>
  <h2>Summary</h2>
  <dl>
    <dt>Run source</dt><dd><code>${suite.runSource!""}</code></dd>
    <dt>Runs</dt><dd>${runCount?c}</dd>
    <dt>Passed</dt><dd>${(suiteMd.getResult("SUCCESS") + suiteMd.getResult("OK"))?c}</dd>
    <dt>Failed</dt><dd>${suiteMd.getResult("FAIL")?c}</dd>
    <dt>Errors</dt><dd>${suiteMd.getResult("ERROR")?c}</dd>
    <dt>Total run time</dt><dd>${(suiteMd.duration.toMillis() / 1000)?string("0.###")}s</dd>
  </dl>
</section>
<#if errorMap?has_content>
<section>
  <h2>Errors and failures</h2>
  <table>
    <thead><tr><th>Description</th><th>Runs</th></tr></thead>
    <tbody>
<#list errorMap as e>
      <tr><td><code>${e.key}</code></td><td>${e.value?c}</td></tr>
</#list>
    </tbody>
  </table>
</section>
</#if>
<#if setupScript??>
<section>
  <h2>Setup script</h2>
  <@script setupScript/>
</section>
</#if>
<section>
  <h2>Runs</h2>
<#if runs?has_content>
  <table>
    <thead><tr><th>Run</th><th>Title</th><th>Result</th><th>Started</th><th>Duration</th><th>Events</th><th>Tags</th><th>Description</th></tr></thead>
    <tbody>
<#list runs as r>
<#assign rj = r.toJson()>
      <tr>
        <td><a href="runs/run-${r.id?c}/index.html">Run ${r.id?c}</a></td>
        <td>${r.title!""}</td>
        <td><span class="result ${r.result?lower_case}">${r.result}</span></td>
        <td>${rj.get("startTime")}</td>
        <td>${rj.get("duration")}</td>
        <td>${r.eventCount()?c}</td>
        <td><#list r.tagIndex as key, values><span class="tag"><#if key?has_content>${key?join("/")}: </#if>${values?join("/")}</span></#list></td>
        <td><code>${r.descriptionResult!""}</code></td>
      </tr>
</#list>
    </tbody>
  </table>
<#else>
  <p class="muted">This suite has no runs.</p>
</#if>
</section>
<#if teardownScript??>
<section>
  <h2>Teardown script</h2>
  <@script teardownScript/>
</section>
</#if>
</main>
<footer>Generated ${timestamp}</footer>
</body>
</html>
