/*
 * Decides whether the runtime-agent check may run. It does only for a release-agent selection
 * without the QA agent, outside debug builds and QA endpoints, with security mode exactly
 * "ENFORCE". The id, seed and discovery-name inputs do not affect the result.
 */
package com.eldetor.app.security.guard;

final class RuntimeAgentQualification {
    private RuntimeAgentQualification() {
    }

    public static boolean enabled(
        boolean releaseAgentSelected,
        boolean qaAgentSelected,
        boolean debugBuild,
        boolean qaEndpoint,
        String securityMode,
        String applicationId,
        String runtimeSeed,
        String discoveryNames
    ) {
        // equals is case-sensitive, so "enforce" or a null mode gives false.
        boolean release = releaseAgentSelected
            && !qaAgentSelected
            && !debugBuild
            && !qaEndpoint
            && "ENFORCE".equals(securityMode);
        return release;
    }

    public static void logDetectedQa(boolean detected, long detectedAtEpochMillis) {
        // 运行时 agent 事件不进入客户端低可见度日志。
    }
}
