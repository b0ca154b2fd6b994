/*
 * Builds the shared DataLibraryComponent on first call, wiring DatabaseModule with the given
 * Application plus NetModule, then returns that same instance afterwards.
 */
package pridano.interred.de.datalibrary.dagger

import android.app.Application

class DaggerWrapper {

    companion object {

        private var component: DataLibraryComponent? = null

        fun getComponent(application: Application): DataLibraryComponent {

            // Once built, later Application arguments are ignored; only the first caller's one
            // reaches DatabaseModule.
            if (component == null)
                component = DaggerDataLibraryComponent
                    .builder()
                    .databaseModule(DatabaseModule(application))
                    .netModule(NetModule())
                    .build()

            return component as DataLibraryComponent
        }
    }
}
