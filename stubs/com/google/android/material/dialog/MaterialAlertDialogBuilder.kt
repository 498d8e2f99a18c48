// Stand-in for Material's MaterialAlertDialogBuilder (Material is not served here): the framework
// AlertDialog.Builder, whose setTitle/setMessage/setPositiveButton/setNegativeButton/show the files call.
package com.google.android.material.dialog

import android.app.AlertDialog
import android.content.Context

class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
