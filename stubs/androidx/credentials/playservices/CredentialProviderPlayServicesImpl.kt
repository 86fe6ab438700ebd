// Stand-in for the credentials library's Play-services provider: its two success callbacks hand the result on.
package androidx.credentials.playservices

import listeners.CredentialResultCallback
import listeners.CredentialTaskCallback

class CredentialProviderPlayServicesImpl {
    companion object {
        @JvmStatic
        fun `$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(callback: CredentialTaskCallback, result: Any?) = callback.onResult(result)

        @JvmStatic
        fun `$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(callback: CredentialResultCallback, result: Any?) = callback.onResult(result)
    }
}
