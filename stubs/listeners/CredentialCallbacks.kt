// Stand-in for the credentials library's callbacks that hear a Play-services result.
package listeners

class CredentialTaskCallback(val onResult: (Any?) -> Unit)

class CredentialResultCallback(val onResult: (Any?) -> Unit)
