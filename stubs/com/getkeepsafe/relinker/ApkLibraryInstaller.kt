// Stand-in for ReLinker's library installer.
package com.getkeepsafe.relinker

class ApkLibraryInstaller
