package pridano.interred.de.datalibrary.database.standard

/*
 * The classes named in the @Database annotation of DatabaseStandard. No annotation processor runs,
 * so they only have to exist; the schema itself is kept in DatabaseStandard_Impl.
 */

class TableAccessGroups

class TableAdditionalDataSources

class TableGdpr

class TableGrid

class TableMediaIcons

class TableNewsTickerUrl

class TablePurchases

class TableRegionIds

class TableRessorts

class TableSupportedServers

class TableUrls

class TableKillScreen

class TableContentData

class TableImgCacheData

class TableSvgCacheData

class TablePdfData

class TableOfflineDocumentCache

class TablePushScreens

class TableFeature

class TableFeatureConfig

class TableHttAccess

class TablePermissions

class TableUser

class DocumentCacheTitleView
