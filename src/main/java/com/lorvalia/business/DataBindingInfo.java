/*
 * Empty class whose only role is carrying the BindingBuildInfo annotation.
 */
package com.lorvalia.business;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingInfo {
}
