package com.norritro.duo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DuoDevicePluginTest {
  private final WebSide web = new WebSide();

  @Test
  public void startRegistersDuoDevice() {
    assertNotNull(web.activity.getBridge().getPlugin("DuoDevice"));
  }

  @Test
  public void getSetupGivesVariantAndNoLinkAtFirst() throws Exception {
    JSONObject data = web.call("getSetup", "{}").getJSONObject("data");
    assertEquals("cuisine", data.getString("variant"));
    assertFalse(data.has("link"));
  }
}
