package com.jaldenix.quickmemo

// WrapperClass for generating line on draw
class Vertex(
        var x: Float, // coordinate X
        var y: Float, // coordinate Y
        var draw: Boolean, // check draw or moveToDraw
        var color: Int, // memoColor
        var stroke: Int) // strokeSize
