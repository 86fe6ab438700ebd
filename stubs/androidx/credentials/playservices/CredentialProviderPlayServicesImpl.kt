// Stand-in for the credentials library's Play-services provider: its two success callbacks hand the result on.
package androidx.credentials.playservices

import listeners.CredentialResultCallback
import listeners.CredentialTaskCallback

class CredentialProviderPlayServicesImpl {
    companion object {
        @JvmStatic
        fun forwardTaskResult(callback: CredentialTaskCallback, result: Any?) = callback.onResult(result)

        @JvmStatic
        fun forwardCredentialResult(callback: CredentialResultCallback, result: Any?) = callback.onResult(result)
    }
}
