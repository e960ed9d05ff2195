// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry here serves.
// Only the members the week chart screens call.
package com.github.mikephil.charting.components;

/** When enabled, the chart draws the data set's colour and label in its bottom left corner. */
public class Legend extends ComponentBase {
}
