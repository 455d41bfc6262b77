// Stand-in for the Weex host's WXVContainer (a component that holds others): the plug-in uses it only as a type.
package com.taobao.weex.ui.component;

/**
 * Not a WXComponent here, unlike Weex's WXVContainer, which extends it.
 */
public class WXVContainer {
}
