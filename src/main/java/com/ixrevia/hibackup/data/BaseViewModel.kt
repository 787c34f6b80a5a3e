/*
 * An open ViewModel base that adds no members of its own.
 */
package com.ixrevia.hibackup.data

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
