<#ftl output_format="HTML">
<#-- index.html of a test-log report: the suites. -->
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="${charset}">
<title>Test Log: ${modelName}</title>
<style>
<#include "testLog.css" parse=false>
</style>
</head>
<body>
<header>
  <h1>Test Log: ${modelName}</h1>
  <div class="meta">${modelPath}</div>
</header>
<main>
<section>
  <h2>Suites</h2>
<#if suites?has_content>
  <table>
    <thead>
      <tr><th>Suite</th><th>Started</th><th>Run source</th><th>Runs</th><th>Passed</th><th>Failed</th><th>Errors</th><th>Duration</th><th>Scripts</th></tr>
    </thead>
    <tbody>
<#list suites as s>
<#assign md = suiteMds[s.id?c]>
      <tr>
        <td><a href="suites/suite-${s.id?c}/index.html">Suite ${s.id?c}</a></td>
        <td>${s.toJson().get("startTime")}</td>
        <td><code>${s.runSource!""}</code></td>
        <td>${md.runCount?c}</td>
        <td>${(md.getResult("SUCCESS") + md.getResult("OK"))?c}</td>
        <td>${md.getResult("FAIL")?c}</td>
        <td>${md.getResult("ERROR")?c}</td>
        <td>${(md.duration.toMillis() / 1000)?string("0.###")}s</td>
        <td><#list s.scriptsRecord as sc>${sc.headline}: <span class="result ${sc.result?lower_case}">${sc.result}</span><#sep><br></#list></td>
      </tr>
</#list>
    </tbody>
  </table>
<#else>
  <p class="muted">No suites recorded yet. Run <code>torrotro run</code> on the project first.</p>
</#if>
</section>
</main>
<footer>Generated ${timestamp}</footer>
</body>
</html>
