/*
 * Holds the root EMVCfg element, made of three list wrappers. Its getters unwrap each wrapper to
 * its inner list, so a missing wrapper field makes the matching getter throw NullPointerException.
 * @Order writes the applications, keys and parameters in that order, which differs from the order
 * the fields are declared.
 */
package com.veldenia.mpos.config;

import java.util.List;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "EMVCfg")
@Default(DefaultType.FIELD)
@Order(elements = {"EMVAppList", "EMVKeyList", "EMVParamList"})
public class EmvConfig {

    @Element(name = "EMVAppList")
    public EmvApplicationList  emvApplications;

    @Element(name = "EMVParamList")
    public EmvParamList    emvParams;

    @Element(name = "EMVKeyList")
    public EmvPublicKeyList    emvPublicKeys;

    public EmvConfig() {
        super();
    }

    public List<EmvApplication> getEmvApplications() {
        return emvApplications.getEmvApplications();
    }

    public List<EmvParam> getEmvParams() {
        return emvParams.getEmvParams();
    }

    public List<EmvPublicKey> getEmvPublicKeys() {
        return emvPublicKeys.getEmvPublicKeys();
    }

}
