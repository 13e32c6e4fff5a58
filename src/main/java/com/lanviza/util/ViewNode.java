package com.lanviza.util;

import org.json.JSONObject;

/* Contract skeleton: its area fills the bodies. */
public class ViewNode extends JSONObject {
}
