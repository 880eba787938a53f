<#ftl output_format="HTML">
<section class="test" id="test-${index}">
  <h2>${scenario.title}</h2>
<#list scenario.headerTables as table, tags>
  <table class="tags">
    <tr><th colspan="2"><#if table?has_content>${table}<#else>Tags</#if></th></tr>
  <#list tags as tag>
    <#assign label = (tag.level < 2)?then(tag.keyAsString, tag.keyTailAsString)>
    <tr><#if label?has_content><td>${label}</td><td>${tag.value}</td><#else><td colspan="2">${tag.value}</td></#if></tr>
  </#list>
  </table>
</#list>
<#if scenario.violationMessage??>
  <div class="violation">Violation: ${scenario.violationMessage}</div>
</#if>
  <ol class="steps">
<#list scenario.elements as step>
    <li><span class="step-title">${step.title!""}</span><#if step.text?has_content><div class="step-text">${step.text}</div></#if></li>
</#list>
  </ol>
</section>
