package load

/** A load's data, handed on to listeners. */
class LoadData
