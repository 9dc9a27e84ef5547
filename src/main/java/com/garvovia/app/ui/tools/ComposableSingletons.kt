/*
 * Holds reusable composable lambdas, grouped into one nested object per screen, each stored in an
 * object val so one instance exists for the life of the process. The lambdas typed by a report
 * take a data object from com.garvovia.app.data, while the receiver lambdas can only run inside a
 * FlowRow or Column scope.
 */
package com.garvovia.app.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvovia.app.data.AstroPairReport
import com.garvovia.app.data.AstroReport
import com.garvovia.app.data.AstroSolarReport
import com.garvovia.app.data.HdReport
import com.garvovia.app.data.MatrixReport
import com.garvovia.app.data.NumerologyReport
import com.garvovia.app.data.TarotReading

/**
 * Every lambda is internal, so only code in this module can reference it.
 */
object ComposableSingletons {
    object AstrologyScreenKt {
        internal val `lambda-1`: @Composable (AstroPairReport) -> Unit = { it ->

        }
        
        /**
         * The three lambdas in this object differ only in the report type they accept.
         */
        internal val `lambda-2`: @Composable (AstroSolarReport) -> Unit = { it ->

        }
        
        internal val `lambda-3`: @Composable (AstroReport) -> Unit = { it ->

        }
    }

    object HumanDesignScreenKt {
        internal val `lambda-1`: @Composable (HdReport) -> Unit = { it ->

        }
        
        // Legend entries shown inside a FlowRow
        internal val `lambda-2`: @Composable FlowRowScope.() -> Unit = {
            Key(Color(0xFFE5484D), "Дизайн — бессознательное")
            Key(Color(0xFFF3F6FD), "Личность — сознательное")
            Key(null, "Оба")
        }
    }

    object MatrixScreenKt {
        internal val `lambda-1`: @Composable (MatrixReport) -> Unit = { it ->

        }
    }

    object NumerologyScreenKt {
        internal val `lambda-1`: @Composable (NumerologyReport) -> Unit = { it ->

        }
    }

    object TarotScreenKt {
        internal val `lambda-1`: @Composable (TarotReading) -> Unit = { it ->

        }
    }

    object ToolScreenKt {
        /**
         * Declared with a ColumnScope receiver, so it must be invoked from a Column's content.
         */
        internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
        }
    }
}
