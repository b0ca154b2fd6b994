/*
 * A Room result that pairs one EntityFeature with every EntityFeatureConfig whose
 * feature_identifier equals that feature's feature_id.
 */
package pridano.interred.de.datalibrary.database.standard

import androidx.room.Embedded
import androidx.room.Relation
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeature
import pridano.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig

data class RelationFeatureWithConfig(
        @Embedded val entityFeature: EntityFeature,
        @Relation(
                parentColumn = "feature_id",
                entityColumn = "feature_identifier"
        )
        val configList: List<EntityFeatureConfig>
)
