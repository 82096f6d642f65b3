// Stand-in for the IDE host: a Java literal expression ("…" strings, numbers, true/false/null).
package com.intellij.psi

interface PsiLiteralExpression : PsiLiteralValue
