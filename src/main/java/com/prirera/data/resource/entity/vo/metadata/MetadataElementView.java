/*
 * A trimmed view of an entity info item that keeps only its id and two names.
 */
package com.prirera.data.resource.entity.vo.metadata;

import com.prirera.data.resource.entity.po.metadata.MetadataEntityInfoItemPO;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MetadataElementView {

    private Long infoItemId;

    private String infoItemName;

    private String dataItemName;

    /**
     * Copies the three values from the persisted item; a null argument throws NullPointerException
     * at the first getter call.
     */
    public MetadataElementView(MetadataEntityInfoItemPO infoItem) {
        this.infoItemId = infoItem.getInfoItemId();
        this.infoItemName = infoItem.getInfoItemName();
        this.dataItemName = infoItem.getDataItemName();
    }
}
