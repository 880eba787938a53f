# ${projectName}

A torrotro project, created by ${username} on ${date}.

Project folder: `${path}`

## Layout
- `config/provengo.yml` - the project's configuration (keys as on the command line).
- `spec/js/` - the model: JavaScript files loaded in name order. Start with `hello-world.js`.
- `data/` - data the model uses, loaded before the spec.
- `lib/` - shared code, loaded before the spec.
- `meta-spec/` - code for the tools: ranking and goals for `ensemble`,
  script writing for `gen-scripts`, test book writing for `gen-book`.
- `products/` - what the commands write (samples, ensembles, scripts, books, reports).

## Try it
In this folder:

    torrotro run --dry
    torrotro run
    torrotro analyze
    torrotro sample
    torrotro ensemble
    torrotro gen-scripts
    torrotro gen-book
    torrotro report

${ai}
