#version 150

// The mind's screen effect: each uniform MindShader sets is applied as its name says.
uniform sampler2D DiffuseSampler;
uniform vec2 InSize;
uniform float Desaturation;
uniform float Fade;
uniform float EdgeBlur;
uniform float Ghost;
uniform float Vignette;
uniform float Pulse;
uniform float Warmth;
uniform float Glow;
uniform float HeartRate;
uniform float Clock;

in vec2 texCoord;

out vec4 fragColor;

vec3 at(vec2 offset) {
    return texture(DiffuseSampler, texCoord + offset).rgb;
}

void main() {
    // 0 in the middle of the screen, 1 in its corners.
    float edge = smoothstep(0.35, 1.0, length(texCoord - 0.5) * 1.4142);
    // EdgeBlur: the picture averaged with four neighbours, up to 12 pixels away at the edges.
    vec2 reach = EdgeBlur * edge * 12.0 / InSize;
    vec3 color = (at(vec2(0.0)) + at(vec2(reach.x, 0.0)) + at(vec2(-reach.x, 0.0))
            + at(vec2(0.0, reach.y)) + at(vec2(0.0, -reach.y))) / 5.0;
    // Ghost: a faint copy of the picture, offset and drifting slowly.
    vec2 drift = vec2(0.012, 0.006) + 0.004 * vec2(sin(Clock * 0.7), cos(Clock * 0.5));
    color = mix(color, at(drift), 0.3 * Ghost);
    color = mix(color, vec3(dot(color, vec3(0.299, 0.587, 0.114))), Desaturation);
    color *= vec3(1.0 + 0.15 * Warmth, 1.0 + 0.05 * Warmth, 1.0 - 0.15 * Warmth);
    color += (1.0 - color) * 0.35 * Glow;
    color *= 1.0 - Vignette * edge;
    // Pulse: a throb at the heart rate, struck on each beat and fading before the next, darkest at the edges.
    float beat = exp(-6.0 * fract(Clock * HeartRate / 60.0));
    color *= 1.0 - 0.3 * Pulse * beat * (0.4 + 0.6 * edge);
    color *= 1.0 - Fade;
    fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);
}
