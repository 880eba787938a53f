# torrotro outputs
products/
error.log

# editors and OS files
.idea/
.vscode/
*.swp
.DS_Store
