// Stand-in for datatransport's dependency-injection factory: a provider that always gives a value.
package com.google.android.datatransport.runtime.dagger.internal

interface Factory<T> : javax.inject.Provider<T>
