package com.jaldenix.quickmemo

// WrapperClass for generating line on draw
class Vertex// constructor
(// coordinate X
        var x: Float, // coordinate Y
        var y: Float, // check draw or moveToDraw
        var draw: Boolean, // memoColor
        var color: Int, // strokeSize
        var stroke: Int)
