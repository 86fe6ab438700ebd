// Stand-in for ReLinker's system library loader, built with a kind code.
package com.getkeepsafe.relinker

class SystemLibraryLoader(val kind: Int)
