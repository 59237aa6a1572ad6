package com.lanmero.yhzx.widget.menu;

/**
 * A dropdown view of ExpandTabView, told when its popup opens and closes.
 */
public interface ViewBaseAction {

    void show();

    void hide();
}
