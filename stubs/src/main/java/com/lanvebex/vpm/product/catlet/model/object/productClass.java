// Stand-in for the PLM server: com.lanvebex.vpm.product.catlet.model.object.productClass, with only the members the plug-in calls.
package com.lanvebex.vpm.product.catlet.model.object;

public class productClass {
}
