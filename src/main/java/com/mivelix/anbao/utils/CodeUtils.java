/*
 * Looks up the item text of the first CodeInfo whose id equals codeId, returning null when none
 * matches.
 */
package com.mivelix.anbao.utils;

import com.mivelix.anbao.model.CodeInfo;

import java.util.List;

public class CodeUtils {

    public static String getCodeString(String codeId, List<CodeInfo> listCodeInfos) {
        for (CodeInfo codeInfo : listCodeInfos) {
            if (codeInfo.getCodeId().equals(codeId)) return codeInfo.getItemText();
        }
        return null;
    }

}
