package org.example.app;

import org.example.legacy.Tokens;
import org.example.safe.TextFormatter;
import org.example.vuln.QueryBuilder;

public class App {
    public static void main(String[] args) {
        QueryBuilder query = new QueryBuilder();
        // The advisory of vuln-lib 1.0.0 names QueryBuilder.build: reported
        System.out.println(query.build(args[0]));
        // Another method of the same class: not reported
        System.out.println(query.escape(args[0]));
        // A safe library: not reported
        System.out.println(TextFormatter.build(args[0]));
        // legacy-lib 1.1.0 is vulnerable, but its advisory names a class the jar lacks: not reported
        System.out.println(Tokens.split(args[0]).length);
    }
}
