/*
 * Stand-in for the app's native libraries libencode.so and libencode2.so, which can't be had.
 * MainActivity, HappyBusService, DataManager and AcountManager load them in static blocks and
 * call nothing in them; the build compiles this empty file into both names.
 */
