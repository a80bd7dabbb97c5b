/*
 * Reads tuning maps from the top-level presets list of a YAML stream and turns each one into a
 * Tuning whose custom flag stays false.
 */
package com.obletec.tuner.model

import java.io.InputStream

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object TuningPresets {
    fun parse(input: InputStream): List<Tuning> {
        @Suppress("UNCHECKED_CAST")
        val root = Yaml(SafeConstructor(LoaderOptions())).load<Map<String, Any?>>(input)
        @Suppress("UNCHECKED_CAST")
        val list = root["presets"] as List<Map<String, Any?>>
        // A missing key or a wrongly typed value throws a cast exception, and a wrong string count
        // is rejected by Tuning's init.
        return list.map { m ->
            Tuning(
                id = m["id"] as String,
                name = m["name"] as String,
                short = m["short"] as String,
                strings = (m["strings"] as List<Number>).map { it.toInt() },
                tier = if ((m["tier"] as? String) == "basic") Tuning.Tier.BASIC else Tuning.Tier.ALT,
            )
        }
    }
}
