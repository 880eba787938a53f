<#ftl output_format="HTML">
<#-- suites/suite-<s>/runs/run-<r>/index.html of a test-log report: the events of a run, with their actuations. -->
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
<title>Run ${run.id?c}: ${run.title!""}</title>
<style>
<#include "testLog.css" parse=false>
</style>
</head>
<body>
<header>
  <h1>Run ${run.id?c}<#if run.title?has_content>: ${run.title}</#if></h1>
  <div class="meta">Suite ${run.suiteRunId?c}, started ${start}</div>
</header>
<nav><a href="../../../../index.html">All suites</a> | <a href="../../index.html">Suite ${run.suiteRunId?c}</a> | <a href="${download}" download>Download the run's source (${download})</a></nav>
<main>
<section>
  <h2>Summary</h2>
  <dl>
    <dt>Result</dt><dd><span class="result ${result?lower_case}">${result}</span></dd>
<#if run.descriptionResult??>
    <dt>Description</dt><dd><code>${run.descriptionResult}</code></dd>
</#if>
    <dt>Duration</dt><dd>${duration}</dd>
    <dt>Events</dt><dd>${run.eventCount()?c}</dd>
<#if run.tagIndex?has_content>
    <dt>Tags</dt><dd><#list run.tagIndex as key, values><span class="tag"><#if key?has_content>${key?join("/")}: </#if>${values?join("/")}</span></#list></dd>
</#if>
  </dl>
</section>
<#if beforeTest??>
<section>
  <h2>${beforeTest.headline}</h2>
  <@script beforeTest/>
</section>
</#if>
<section>
  <h2>Events</h2>
<#assign hiddenCount = 0>
<#list allEvents as ev><#if ev.bEvent?eval_json.hidden!false><#assign hiddenCount++></#if></#list>
<#if hiddenCount gt 0>
  <input type="checkbox" id="show-hidden"> <label for="show-hidden">Show ${hiddenCount?c} hidden event(s)</label>
</#if>
  <table>
    <thead><tr><th>#</th><th>Event</th><th>Data</th><th>Actuations</th></tr></thead>
    <tbody>
<#list allEvents as ev>
      <tr<#if ev.bEvent?eval_json.hidden!false> class="hidden-event"</#if>>
        <td>${ev?counter?c}</td>
        <td>${ev.eventName}</td>
        <td><code>${ev.eventData!""}</code></td>
        <td>
<#list ev.actuations![] as a>
          <div>
            <span class="result ${a.result?lower_case}">${a.result}</span>
            <#if a.actuatorName?has_content>${a.actuatorName}</#if>
            <#if a.remarks?has_content><span class="muted">${a.remarks}</span></#if>
            <#if a.executionProblemDescription?has_content><pre>${a.executionProblemDescription}</pre></#if>
<#list a.artifactsEntries![] as art>
            <div>
<#if art.mimeType?starts_with("image/")>
              <a href="artifact/${art.path.fileName}">${art.title!art.path.fileName}<img class="artifact" src="artifact/${art.path.fileName}" alt="${art.title!""}"></a>
<#else>
              <a href="artifact/${art.path.fileName}">${art.title!art.path.fileName}</a> <span class="muted">(${art.mimeType})</span>
</#if>
            </div>
</#list>
          </div>
<#else>
          <span class="muted">none</span>
</#list>
        </td>
      </tr>
</#list>
    </tbody>
  </table>
</section>
<#if afterTest??>
<section>
  <h2>${afterTest.headline}</h2>
  <@script afterTest/>
</section>
</#if>
</main>
<footer>Generated ${timestamp}</footer>
</body>
</html>
