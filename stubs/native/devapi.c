/*
 * Stand-in for the PDA's device library devapi, which RfidNative loads before fxjni. Nothing in
 * this project calls into it, so it holds nothing.
 */
