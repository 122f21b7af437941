package com.zalreria.ksrcb.constant;

import com.zalreria.ksrcb.entity.BranchListInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared across screens: the keyboard's public modulus and timestamp set by the page, and
 * the branch finder's last query and lists.
 */
public class Constant {
    public static String publicModulus;
    public static String getTimestamp;

    public static String orderType;
    public static JSONObject params;
    public static ArrayList<BranchListInfo> branchListForNear = new ArrayList<BranchListInfo>();
    public static ArrayList<BranchListInfo> branchListForArea = new ArrayList<BranchListInfo>();
    public static ArrayList<BranchListInfo> searchList = new ArrayList<BranchListInfo>();
    public static List<String> cityStr = new ArrayList<String>();
}
