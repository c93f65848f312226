/*
 * Lists the two onboarding stages, welcome and permissions, in declaration order.
 */
package ch.dranera.taporder

internal enum class PermissionsOnboardingStep {
    welcome,
    permissions
}
