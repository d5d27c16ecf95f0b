package seltato;

/** Set of different HTML pages of the same page in different languages */

class ErrorPageSet extends PageSet {
}
