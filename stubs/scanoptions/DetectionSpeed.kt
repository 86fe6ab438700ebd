// Stand-in for the mobile-scanner plugin's detection speeds.
package scanoptions

enum class DetectionSpeed { NO_DUPLICATES, NORMAL, UNRESTRICTED }
