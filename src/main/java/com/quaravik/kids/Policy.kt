/*
 * Holds one policy snapshot; allowHosts and privateDns default to empty when omitted.
 */
package com.quaravik.kids

data class Policy(
    val kill: Boolean,
    val packages: Set<String>,
    val uninstallAllowed: Boolean,
    val hash: String,
    val allowHosts: List<String> = emptyList(),
    val privateDns: String = "",
)
