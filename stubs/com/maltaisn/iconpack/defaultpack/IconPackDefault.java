// Stand-in for icondialog's default icon pack (com.maltaisn:iconpack-default, not served; the
// icondialog 3.3.0 library itself is served): a small pack of plain placeholder icons, simple
// shapes drawn from 24x24 vector path data, under the ids the app uses (REPEAT 961,
// CALL_ME_BACK 196, CALL_YOU_BACK 195, TEXT_ME 54, TELL_ME_MORE 566) plus a few more to pick from.
package com.maltaisn.iconpack.defaultpack;

import com.maltaisn.icondialog.data.Category;
import com.maltaisn.icondialog.data.Icon;
import com.maltaisn.icondialog.data.IconTag;
import com.maltaisn.icondialog.pack.IconPack;
import com.maltaisn.icondialog.pack.IconPackLoader;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class IconPackDefault {

  private static final int SIZE = 24;
  private static final int CATEGORY_SHAPES = 0;

  private static final Object[][] ICONS = {
      {961, "M12,4V1L8,5L12,9V6A6,6 0,1 1,6,12H4A8,8 0,1 0,12,4Z"},
      {196, "M7,2H17A2,2 0,0 1,19,4V20A2,2 0,0 1,17,22H7A2,2 0,0 1,5,20V4A2,2 0,0 1,7,2ZM7,5V18H17V5ZM12,8L8,12L12,16V13H16V11H12Z"},
      {195, "M7,2H17A2,2 0,0 1,19,4V20A2,2 0,0 1,17,22H7A2,2 0,0 1,5,20V4A2,2 0,0 1,7,2ZM7,5V18H17V5ZM12,8V11H8V13H12V16L16,12Z"},
      {54, "M4,3H20A2,2 0,0 1,22,5V15A2,2 0,0 1,20,17H8L3,21V5A2,2 0,0 1,4,3Z"},
      {566, "M6,10A2,2 0,1 1,6,14A2,2 0,1 1,6,10ZM12,10A2,2 0,1 1,12,14A2,2 0,1 1,12,10ZM18,10A2,2 0,1 1,18,14A2,2 0,1 1,18,10Z"},
      {1, "M12,2A10,10 0,1 1,12,22A10,10 0,1 1,12,2Z"},
      {2, "M4,4H20V20H4Z"},
      {3, "M12,3L22,21H2Z"},
      {4, "M12,2L22,12L12,22L2,12Z"},
      {5, "M10,3H14V10H21V14H14V21H10V14H3V10H10Z"},
      {6, "M12,2L14.9,8.6L22,9.3L16.6,14L18.2,21L12,17.3L5.8,21L7.4,14L2,9.3L9.1,8.6Z"},
      {7, "M12,21L10.6,19.7C5.4,15 2,12 2,8.3C2,5.3 4.4,3 7.4,3C9.1,3 10.8,3.8 12,5.1C13.2,3.8 14.9,3 16.6,3C19.6,3 22,5.3 22,8.3C22,12 18.6,15 13.4,19.7Z"},
      {8, "M4,11H16.2L10.6,5.4L12,4L20,12L12,20L10.6,18.6L16.2,13H4Z"},
  };

  private IconPackDefault() {
  }

  /** The pack; its drawables are made later by IconPack.loadDrawables(loader.drawableLoader). */
  public static IconPack createDefaultIconPack(IconPackLoader loader) {
    Map<Integer, Icon> icons = new LinkedHashMap<>();
    for (Object[] icon : ICONS) {
      int id = (Integer) icon[0];
      icons.put(id, new Icon(id, CATEGORY_SHAPES, Collections.<String>emptyList(), (String) icon[1],
          SIZE, SIZE, null));
    }
    Map<Integer, Category> categories = new LinkedHashMap<>();
    categories.put(CATEGORY_SHAPES, new Category(CATEGORY_SHAPES, "Icons", 0));
    return new IconPack(null, icons, categories, new LinkedHashMap<String, IconTag>(),
        Collections.singletonList(Locale.ENGLISH), 0);
  }
}
