package pridano.interred.de.datalibrary.dagger

import dagger.Component
import pridano.interred.de.datalibrary.Repository
import javax.inject.Singleton

/**
 * Builds the data library's Repository from the databases and the web service of its modules.
 */
@Singleton
@Component(modules = [DatabaseModule::class, NetModule::class])
interface DataLibraryComponent {

    fun repository(): Repository
}
