package com.gartero.dUtil.utils;

/** This is used to decide the filling.
 */

enum FillMode 
{ 
/**
 * DecimalFill cuts to size; ZeroFill pads with '0'; other modes pad with spaces.
 */
NoFill , 
ZeroFill , 
BlankFill , 
DecimalFill,
};
