package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunScriptsResponse {
    /**
     * The unrun changesets counted before the update, those with failOnError false left out.
     */
    private Integer updateChangesetRunCount;
}
