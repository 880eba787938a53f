# torrotro project configuration.
# Keys are the same as the command-line options; command-line values win.
version: 1

# Remove the '#' to use a key:
# scenario:
#   max-depth: 500
# analyze:
#   max-depth: 60
# sample:
#   size: 1500
# ensemble:
#   size: 3
#   optimizer: genetic
#   ranking-function: rankingFunction
# gen-scripts:
#   suffix: py
#   generator: generateScript
# gen-book:
#   generator: TEST_BOOK

# Profiles group values; choose one with --profile NAME.
# profiles:
#   quick:
#     sample:
#       size: 100
#   quicker:
#     parent: quick
#     ensemble:
#       size: 3
