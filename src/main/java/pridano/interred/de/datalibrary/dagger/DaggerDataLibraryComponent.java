/*
 * Wires the data library's singletons: the standard and regions Room databases from
 * DatabaseModule, Retrofit and the WebService from NetModule, and a Repository built from all
 * three. initialize only creates the providers, and no module method runs until a first get(). As
 * a result nothing is built before repository() is first called, and each DoubleCheck keeps
 * returning its first result after that. The Builder requires a DatabaseModule and supplies a new
 * NetModule when none was given.
 */
package pridano.interred.de.datalibrary.dagger;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import elnevo.interred.de.apppublishing.utils.database.regions.DatabaseRegions;

import javax.inject.Provider;

import pridano.interred.de.datalibrary.Repository;
import pridano.interred.de.datalibrary.database.standard.DatabaseStandard;
import pridano.interred.de.datalibrary.webservice.WebService;

import retrofit2.Retrofit;

/**
 * The DataLibraryComponent as dagger-compiler writes it: every binding is @Singleton, so each
 * provider is wrapped in DoubleCheck and builds its object once per component.
 */
public final class DaggerDataLibraryComponent implements DataLibraryComponent {
  private Provider<DatabaseStandard> provideRoomDatabaseProvider;

  private Provider<Retrofit> provideRetrofitProvider;

  private Provider<WebService> provideWebServiceProvider;

  private Provider<DatabaseRegions> provideRegionsDatabaseProvider;

  private Provider<Repository> repositoryProvider;

  /**
   * Private, so instances come only through Builder.build.
   */
  private DaggerDataLibraryComponent(final DatabaseModule databaseModuleParam, final NetModule netModuleParam) {
    initialize(databaseModuleParam, netModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final DatabaseModule databaseModuleParam, final NetModule netModuleParam) {
    this.provideRoomDatabaseProvider = DoubleCheck.provider(new Provider<DatabaseStandard>() {
      @Override
      public DatabaseStandard get() {
        // If the module returns null, this throws NullPointerException with the message instead of
        // caching null.
        return Preconditions.checkNotNull(databaseModuleParam.provideRoomDatabase(), "Cannot return null from a non-@Nullable @Provides method");
      }
    });
    this.provideRetrofitProvider = DoubleCheck.provider(new Provider<Retrofit>() {
      @Override
      public Retrofit get() {
        return Preconditions.checkNotNull(netModuleParam.provideRetrofit(), "Cannot return null from a non-@Nullable @Provides method");
      }
    });
    this.provideWebServiceProvider = DoubleCheck.provider(new Provider<WebService>() {
      @Override
      public WebService get() {
        // WebService is built from the Retrofit singleton, so the first WebService request also
        // builds Retrofit.
        return Preconditions.checkNotNull(netModuleParam.provideWebService(provideRetrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
      }
    });
    this.provideRegionsDatabaseProvider = DoubleCheck.provider(new Provider<DatabaseRegions>() {
      @Override
      public DatabaseRegions get() {
        return Preconditions.checkNotNull(databaseModuleParam.provideRegionsDatabase(), "Cannot return null from a non-@Nullable @Provides method");
      }
    });
    this.repositoryProvider = DoubleCheck.provider(new Provider<Repository>() {
      @Override
      public Repository get() {
        // The first request builds whichever of the three dependencies do not exist yet, in
        // argument order.
        return new Repository(provideRoomDatabaseProvider.get(), provideWebServiceProvider.get(), provideRegionsDatabaseProvider.get());
      }
    });
  }

  @Override
  public Repository repository() {
    return repositoryProvider.get();
  }

  public static final class Builder {
    private DatabaseModule databaseModule;

    private NetModule netModule;

    private Builder() {
    }

    public Builder databaseModule(DatabaseModule databaseModule) {
      // A null module is rejected at once with NullPointerException.
      this.databaseModule = Preconditions.checkNotNull(databaseModule);
      return this;
    }

    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }

    public DataLibraryComponent build() {
      // Throws IllegalStateException when databaseModule was never set.
      Preconditions.checkBuilderRequirement(databaseModule, DatabaseModule.class);
      // NetModule can be built with no arguments, so it is optional here; DatabaseModule is not.
      if (netModule == null) {
        this.netModule = new NetModule();
      }
      return new DaggerDataLibraryComponent(databaseModule, netModule);
    }
  }
}
