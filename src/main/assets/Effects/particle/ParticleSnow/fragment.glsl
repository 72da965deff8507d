precision mediump float;
uniform float u_fall;
uniform int u_columns;
uniform vec4 u_snowColor;
uniform vec4 u_region;
uniform int u_drift;
varying vec2 v_texCoords;

float random(vec2 seed) {
    return fract(sin(dot(seed, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    // One flake per cell of a grid that falls with the effect's progress; only inside the region
    // (left, top, right, bottom; top is 0).
    vec2 point = vec2(v_texCoords.x, 1.0 - v_texCoords.y);
    if (point.x < u_region.x || point.y < u_region.y || point.x > u_region.z || point.y > u_region.w) {
        discard;
    }
    float columns = float(u_columns);
    vec2 moved = point * columns - vec2(u_drift == 1 ? u_fall * 2.0 : 0.0, u_fall * columns);
    vec2 cell = floor(moved);
    vec2 flake = vec2(random(cell), random(cell + 1.0));
    float size = 0.05 + 0.1 * random(cell + 2.0);
    float alpha = 1.0 - smoothstep(size * 0.5, size, distance(fract(moved), flake));
    gl_FragColor = vec4(u_snowColor.rgb, u_snowColor.a * alpha);
}
