/*
 * Pairs a test class name with its methods' result lists; TestResult.groupByClass builds one per
 * class name. The list is kept as passed, not copied.
 */
package org.welraria.engage.foundation.acceptance.ws.impl;

import java.util.List;

class ClassResult {
    private final String className;
    private final List<MethodResult> methodResults;

    public ClassResult(String className, List<MethodResult> methodResults) {
        this.className = className;
        this.methodResults = methodResults;
    }

    public String getClassName() {
        return className;
    }

    public List<MethodResult> getMethodResults() {
        return methodResults;
    }
}
