/*
 * Declares one callback, viewCardDetail, with no arguments or result.
 */
package com.pelrofen.camcard.enterprise.fragments;

public interface IViewCardDetail {
	void viewCardDetail();
}
