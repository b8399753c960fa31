package com.jetbrains.cidr.lang.toolchains

import com.jetbrains.cidr.system.HostMachine
import com.jetbrains.cidr.system.LocalHost

/**
 * Where and how the toolchain's tools run.
 */
open class CidrToolEnvironment(val hostMachine: HostMachine = LocalHost)
