<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
  <meta charset="${charset}">
  <title>${projectName} - Test Book</title>
  <style>
    body { font-family: sans-serif; margin: 2em; color: #222; }
    h1 { margin-bottom: 0; }
    .meta { color: #666; margin-bottom: 2em; }
    section.test { border-top: 1px solid #ccc; padding-top: 1em; margin-top: 1.5em; }
    table.tags { border-collapse: collapse; margin: .5em 0; }
    table.tags th, table.tags td { border: 1px solid #ddd; padding: .2em .6em; text-align: left; }
    table.tags th { background: #f4f4f4; }
    .violation { background: #fdecea; border: 1px solid #e57373; padding: .5em; margin: .5em 0; }
    ol.steps li { margin: .3em 0; }
    .step-title { font-weight: bold; }
    .step-text { white-space: pre-wrap; font-family: monospace; color: #444; }
  </style>
</head>
<body>
  <h1>${projectName} - Test Book</h1>
  <div class="meta">${scenarios?size} tests, generated ${timestamp}</div>
  <nav>
    <ol>
    <#list scenarios as s>
      <li><a href="#test-${s?counter}">${s.title}</a><#if s.violationMessage??> (violation)</#if></li>
    </#list>
    </ol>
  </nav>
<#list sections as section>
  ${section?no_esc}
</#list>
</body>
</html>
