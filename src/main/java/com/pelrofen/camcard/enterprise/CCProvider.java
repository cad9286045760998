/*
 * Reuses the base CamCard content provider unchanged under this package's class name.
 */
package com.pelrofen.camcard.enterprise;

import com.pelrofen.camcard.provider.CamCardProvider;

public class CCProvider extends CamCardProvider {}
