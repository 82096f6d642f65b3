package org.jetbrains.security.package_.license

data class License(val name: String?, val url: String, val spdx_id: String?)
